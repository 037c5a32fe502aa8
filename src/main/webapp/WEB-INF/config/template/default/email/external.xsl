<!-- Notification sent by another application: its XML as text -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="*[not(self::recipient or self::group or self::organization)]"/></p>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
