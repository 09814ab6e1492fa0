<img class="logo" src="[LOGO]" />
<img class="splash" src="[SPLASH]" />
