<!-- Registration request to the moderator: notification/membership -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="membership/member/fullname"/> (<xsl:value-of select="membership/member/@email"/>) asks to join <xsl:value-of select="group/@name"/>.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
