/*! jquery-ui-custom 1.11.4: the widgets the platforms share */
(function ($) {
	var version = "1.11.4";

	$.fn.uiCustomToggle = function (className) {
		return this.each(function () {
			var element = $(this);
			element.toggleClass(className || "ui-state-active");
		});
	};

	$.uiCustom = { version: version };
})(jQuery);
