<!-- Comment refused, more comments than the limit: notification/autoresponder, notification/comment -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>The comment "<xsl:value-of select="comment/title"/>" was not posted: more than <xsl:value-of select="autoresponder/@limit"/> comments arrived within <xsl:value-of select="autoresponder/@minutes"/> minutes.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
