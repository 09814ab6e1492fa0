<#include "resources/siriwave.js">
<#include "resources/boffice.js">
var [PLATFORM] = boffice.platform("${this.name}");
