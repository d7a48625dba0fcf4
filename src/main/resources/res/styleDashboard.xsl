<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a downloaded dashboard: a heading per dashlet, and a table per container of its rows, a column per attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/dashboardreport">
		<html>
			<head><link rel="stylesheet" type="text/css" href="stylesheet.css"/></head>
			<body>
				<xsl:for-each select="data/*">
					<h2><xsl:value-of select="local-name()"/><xsl:text> </xsl:text><xsl:value-of select="@name"/></h2>
					<xsl:for-each select="*">
						<table>
							<caption><xsl:for-each select="@*"><xsl:value-of select="concat(name(), ': ', ., ' ')"/></xsl:for-each></caption>
							<tr><xsl:for-each select="*[1]/@*"><th><xsl:value-of select="name()"/></th></xsl:for-each></tr>
							<xsl:for-each select="*">
								<tr><xsl:for-each select="@*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
							</xsl:for-each>
						</table>
					</xsl:for-each>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
