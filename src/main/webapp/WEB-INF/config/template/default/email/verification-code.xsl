<?xml version="1.0" encoding="UTF-8"?>
<!-- Email with the one-time code of a second factor: notification/@code -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Your verification code is <b><xsl:value-of select="@code"/></b></p>
<p>It is valid for 10 minutes. If you did not try to sign in to <xsl:value-of select="@website"/>, change your password.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
