<!-- New account invited to a group: notification/membership, notification/@token -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p><xsl:value-of select="inviter/fullname"/> added you to <xsl:value-of select="group/@name"/>. To activate the account <xsl:value-of select="membership/member/@username"/>, use this token: <xsl:value-of select="@token"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
