<div class="login-bg" style="background: linear-gradient([BG_START], [BG_END]);"></div>
