/*
 * Article page of the article view. The app hands over the article's fields with setAVDataField and
 * its images with addGalleryImage, then calls run(), which writes them into the page; a later run()
 * writes the page anew. Touches on the image gallery are reported to appInterface.postMessage so
 * that the app's pager leaves horizontal swipes there to the gallery.
 */
var WebViewApp = (function () {
    var MIN_FONT_PX = 10, MAX_FONT_PX = 30, FONT_STEP_PX = 2;
    var data = {};
    var images = [];
    var fontPx = 0;

    function post(type) {
        if (window.appInterface && appInterface.postMessage) {
            appInterface.postMessage(JSON.stringify({originalEvent: {type: type}}));
        }
    }

    function el(tag, cls, html) {
        var e = document.createElement(tag);
        if (cls) e.className = cls;
        if (html !== undefined) e.innerHTML = html;
        return e;
    }

    function field(names) {
        for (var i = 0; i < names.length; i++) {
            if (data[names[i]]) return data[names[i]];
        }
        return '';
    }

    function applyFontSize() {
        if (fontPx > 0 && document.body) document.body.style.fontSize = fontPx + 'px';
    }

    function currentFontPx() {
        if (fontPx > 0) return fontPx;
        return Math.round(parseFloat(window.getComputedStyle(document.body).fontSize)) || 16;
    }

    return {
        setAVDataField: function (key, value) {
            data[key] = value;
        },
        addGalleryImage: function (url, desc) {
            for (var i = 0; i < images.length; i++) {
                if (images[i].url === url) return;
            }
            images.push({url: url, desc: desc});
        },
        enableHyphenator: function () {
            document.documentElement.classList.add('hyphenate');
        },
        setOS: function (os) {
            document.documentElement.classList.add('os-' + String(os).toLowerCase());
        },
        setFontSize: function (px) {
            fontPx = parseInt(px, 10) || 0;
            applyFontSize();
        },
        increaseFontSize: function () {
            fontPx = Math.min(MAX_FONT_PX, currentFontPx() + FONT_STEP_PX);
            applyFontSize();
        },
        decreaseFontSize: function () {
            fontPx = Math.max(MIN_FONT_PX, currentFontPx() - FONT_STEP_PX);
            applyFontSize();
        },
        run: function () {
            var old = document.getElementById('article');
            if (old) old.parentNode.removeChild(old);

            var article = el('div');
            article.id = 'article';
            var info = [];
            if (data.docTitle) info.push(data.docTitle);
            if (data.releaseDate) info.push(new Date(parseInt(data.releaseDate, 10) * 1000).toLocaleDateString('de-DE'));
            if (info.length) article.appendChild(el('div', 'docinfo', info.join(' \u00b7 ')));

            var ressort = field(['resort', 'ressort', 'category']);
            if (ressort) article.appendChild(el('div', 'ressort', ressort));
            if (data.topline) article.appendChild(el('div', 'topline', data.topline));
            if (data.title) article.appendChild(el('h1', 'title', data.title));
            if (data.subtitle) article.appendChild(el('h2', 'subtitle', data.subtitle));
            if (data.teaser) article.appendChild(el('p', 'teaser', data.teaser));

            if (images.length) {
                var gallery = el('div', 'gallery');
                for (var i = 0; i < images.length; i++) {
                    var fig = el('figure');
                    var img = el('img');
                    img.src = images[i].url;
                    fig.appendChild(img);
                    if (images[i].desc) fig.appendChild(el('figcaption', null, images[i].desc));
                    gallery.appendChild(fig);
                }
                gallery.addEventListener('touchstart', function () { post('touchstart'); });
                gallery.addEventListener('touchend', function () { post('touchend'); });
                gallery.addEventListener('touchcancel', function () { post('touchend'); });
                article.appendChild(gallery);
            }

            if (data.body) article.appendChild(el('div', 'body', data.body));
            document.body.appendChild(article);
            applyFontSize();
        }
    };
})();
