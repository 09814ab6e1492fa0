<form class="login-form" method="post" action="login.app">
	<h1>[TITLE]</h1>
	<input name="userCode" placeholder="User code" />
	<p class="credits">[CLIENT] &copy; [YEAR] - [NAME] [VERSION]</p>
</form>
