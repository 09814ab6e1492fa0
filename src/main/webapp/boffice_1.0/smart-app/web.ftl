<!DOCTYPE html>
<html>
<head>
	<title>[TITLE]</title>
	<link rel="stylesheet" href="ui/[NAME]/css/[NAME]-min.css" />
	<script src="ui/[NAME]/js/[NAME]-min.js"></script>
</head>
<body class="[SKIN]">
	<#include "svg.ftl">
	<p class="credits">[CLIENT] &copy; [YEAR] - [VERSION]</p>
</body>
</html>
