(function() {
    var jsi = window.AppJsInterface;
    var root = document.head || document.documentElement;
    if (!jsi || !root) {
        return;
    }
    var href = window.location.href;
    if (jsi.isSelectorHidingInjectAlreadyDone(href)) {
        return;
    }
    var selectors = JSON.parse(jsi.getElementHidingSelectors(href));
    var exceptions = JSON.parse(jsi.getElementHidingExceptionSelectors(href));
    var rules = [];
    for (var i = 0; i < selectors.length; i++) {
        if (exceptions.indexOf(selectors[i]) < 0) {
            rules.push(selectors[i] + ' { display: none !important; }');
        }
    }
    if (rules.length > 0) {
        var style = document.createElement('style');
        style.type = 'text/css';
        style.appendChild(document.createTextNode(rules.join(' ')));
        root.appendChild(style);
    }
    jsi.onSelectorHidingInjectDone(href);
})();
