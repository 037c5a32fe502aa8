<!-- Task reminders: notification/comments -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:template match="/notification">
<html><body>
<p>Your open tasks:</p>
<ul><xsl:for-each select="comments/comment"><li><xsl:value-of select="title"/> (<xsl:value-of select="group/@name"/>)</li></xsl:for-each></ul>
<xsl:if test="comments/@limitreached='true'"><p>Only the first <xsl:value-of select="count(comments/comment)"/> tasks are listed.</p></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
