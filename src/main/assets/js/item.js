/* "이미지 표시" button of an article (ArticleParser): images held back as "xaigo://<url>" are loaded, then the bar is hidden. ArticleParser joins the lines without line breaks: no line comments here. */
function showImage() {
	var images = document.getElementsByTagName("img");
	for (var i = 0; i < images.length; i++) {
		var src = images[i].getAttribute("src");
		if (src != null && src.indexOf("xaigo://") == 0) {
			images[i].setAttribute("src", src.substring("xaigo://".length));
		}
	}
	var bar = document.getElementById("c_bar");
	if (bar != null) {
		bar.style.display = "none";
	}
}
