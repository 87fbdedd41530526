<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the report that ReportListener2 writes into an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/testsuites">
    <html>
      <head><title>NTA report: <xsl:value-of select="@deviceID"/></title></head>
      <body>
        <h1>Device <xsl:value-of select="@deviceID"/></h1>
        <xsl:apply-templates select="testsuite"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="testsuite">
    <h2><xsl:value-of select="@name"/></h2>
    <p>Tests: <xsl:value-of select="@tests"/>, failures: <xsl:value-of select="@failures"/>, time: <xsl:value-of select="@time"/></p>
    <p>Errors:
      <xsl:for-each select="@*[not(name()='name' or name()='tests' or name()='failures' or name()='time')]">
        <xsl:value-of select="name()"/>=<xsl:value-of select="."/><xsl:text> </xsl:text>
      </xsl:for-each>
    </p>
    <table border="1">
      <tr><th>No</th><th>Name</th><th>Location</th><th>Start time</th><th>Time</th><th>Status</th><th>Logs</th><th>Errors</th></tr>
      <xsl:apply-templates select="testcase"/>
    </table>
  </xsl:template>

  <xsl:template match="testcase">
    <tr>
      <td><xsl:value-of select="@no"/></td>
      <td><xsl:value-of select="@name"/></td>
      <td><xsl:value-of select="@location"/></td>
      <td><xsl:value-of select="@startTime"/></td>
      <td><xsl:value-of select="@time"/></td>
      <td><xsl:value-of select="@status"/></td>
      <td>
        <xsl:for-each select="@resultUrl|@logUrl|@testcaseLogUrl|@adbLogUrl|@dmesgLogUrl|@memdumpLogUrl|@outofmemLogUrl">
          <a href="{.}"><xsl:value-of select="name()"/></a><xsl:text> </xsl:text>
        </xsl:for-each>
      </td>
      <td>
        <xsl:for-each select="*">
          <xsl:value-of select="name()"/><xsl:text> </xsl:text>
        </xsl:for-each>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
