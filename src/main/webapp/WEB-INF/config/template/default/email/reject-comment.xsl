<!-- Comment returned to its author: notification/comment -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Your comment "<xsl:value-of select="comment/title"/>" was returned by the moderator of <xsl:value-of select="group/@name"/>.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
