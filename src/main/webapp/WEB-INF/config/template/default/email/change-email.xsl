<!-- Email address changed: notification/member -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>The email address of the account <xsl:value-of select="member/@username"/> is now <xsl:value-of select="member/@email"/>.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
