<!-- Reset a password: notification/@reason, notification/@token -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>A password reset (<xsl:value-of select="@reason"/>) was asked for the account <xsl:value-of select="member/@username"/>. Use this token to choose a new password: <xsl:value-of select="@token"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
