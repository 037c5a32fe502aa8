<!-- Out-of-office reply received: notification/outofoffice, notification/comment -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>An automatic "<xsl:value-of select="outofoffice/@string"/>" reply from you was posted as "<xsl:value-of select="comment/title"/>". After <xsl:value-of select="outofoffice/@limit"/> such replies your notifications are set to "On Vacation".</p>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
