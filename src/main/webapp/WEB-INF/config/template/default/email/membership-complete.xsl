<!-- Registration complete: notification/membership, notification/@helpurl -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Welcome <xsl:value-of select="membership/member/fullname"/>, you are now a member of <xsl:value-of select="group/@name"/>.</p>
<xsl:if test="@helpurl != ''"><p>Help: <xsl:value-of select="@helpurl"/></p></xsl:if>
<xsl:if test="@unsubscribe"><p>To stop these emails, use this unsubscribe token: <xsl:value-of select="@unsubscribe"/></p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
