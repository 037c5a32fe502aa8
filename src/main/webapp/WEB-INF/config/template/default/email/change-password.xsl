<!-- Password changed: notification/member -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>The password of the account <xsl:value-of select="member/@username"/> was changed. If you did not change it, contact your administrator.</p>
</body></html>
</xsl:template>
</xsl:stylesheet>
