<!-- Confirm a new email address: notification/@newemail, notification/@token -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>To make <xsl:value-of select="@newemail"/> the email address of the account <xsl:value-of select="member/@username"/>, confirm with this token: <xsl:value-of select="@token"/></p>
</body></html>
</xsl:template>
</xsl:stylesheet>
