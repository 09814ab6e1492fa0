var boffice = {
	platform: function (name) {
		return { name: name, tabs: [] };
	}
};
