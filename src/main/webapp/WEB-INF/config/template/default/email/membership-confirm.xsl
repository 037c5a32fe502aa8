<!-- Invitation to a group: notification/membership, notification/inviter -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="inviter/fullname"/> invited you to join <xsl:value-of select="group/@name"/>.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
