<!-- New account: notification/member, notification/@token -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Welcome <xsl:value-of select="member/fullname"/>. To activate the account <xsl:value-of select="member/@username"/>, use this token: <xsl:value-of select="@token"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
