<!-- New comment or task: notification/comment -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="comment/author/fullname"/> posted "<xsl:value-of select="comment/title"/>" in <xsl:value-of select="group/@name"/>:</p>
<xsl:copy-of select="comment/content[@type='application/xhtml+xml']/node()"/>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
