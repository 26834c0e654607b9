// Called by the detail page's body on load and on rotation: fits every image to the page width.
function reloadImages() {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        images[i].style.maxWidth = document.body.clientWidth + 'px';
    }
}
