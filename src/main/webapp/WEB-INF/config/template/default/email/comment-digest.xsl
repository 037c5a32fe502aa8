<!-- Daily or weekly digest: notification/@frequency, notification/comments -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="@frequency"/> digest of <xsl:value-of select="group/@name"/></p>
<xsl:for-each select="comments/comment"><h3><xsl:value-of select="title"/></h3><p>by <xsl:value-of select="author/fullname"/></p><xsl:copy-of select="content[@type='application/xhtml+xml']/node()"/></xsl:for-each>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
