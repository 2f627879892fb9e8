(function() {
    var bridge = window.AppJsInterface;
    var pageUrl = window.location.href;
    if (!bridge || bridge.isMediaInterceptInjectAlreadyDone(pageUrl)) {
        return;
    }
    bridge.onMediaInterceptInjectDone(pageUrl);
    function sourcesOf(element) {
        var urls = [];
        if (element.currentSrc) {
            urls.push(element.currentSrc);
        } else if (element.src) {
            urls.push(element.src);
        }
        var sources = element.getElementsByTagName('source');
        for (var i = 0; i < sources.length; i++) {
            if (sources[i].src && urls.indexOf(sources[i].src) < 0) {
                urls.push(sources[i].src);
            }
        }
        return urls;
    }
    function report(element) {
        var urls = sourcesOf(element);
        if (urls.length == 0) {
            return;
        }
        var isVideo = element.tagName.toLowerCase() == 'video';
        if (urls.length == 1) {
            if (isVideo) {
                bridge.videoReady(urls[0]);
            } else {
                bridge.audioReady(urls[0]);
            }
        } else if (isVideo) {
            bridge.videosReady(JSON.stringify(urls));
        } else {
            bridge.audiosReady(JSON.stringify(urls));
        }
    }
    var found = document.querySelectorAll('video, audio');
    for (var i = 0; i < found.length; i++) {
        report(found[i]);
    }
    var onMediaEvent = function(event) {
        var target = event.target;
        if (target && target.tagName && /^(video|audio)$/i.test(target.tagName)) {
            report(target);
        }
    };
    document.addEventListener('play', onMediaEvent, true);
    document.addEventListener('loadedmetadata', onMediaEvent, true);
})();
