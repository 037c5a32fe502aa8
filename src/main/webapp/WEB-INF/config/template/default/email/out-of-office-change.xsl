<!-- Notifications set to vacation: notification/outofoffice -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Your notifications in <xsl:value-of select="group/@name"/> are now set to "On Vacation": automatic "<xsl:value-of select="outofoffice/@string"/>" replies were received from you.</p>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
