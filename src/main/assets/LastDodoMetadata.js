// Reads a LastDodo item page and returns its title, series, number, publisher, year and cover
// address as one object (evaluateJavascript hands it back as JSON).
(function () {
  function text(element) { return element ? element.textContent.trim() : ''; }
  function meta(property) {
    var element = document.querySelector('meta[property="' + property + '"]');
    return element ? element.content : '';
  }
  var fields = {};
  document.querySelectorAll('dt').forEach(function (term) {
    fields[text(term).toLowerCase().replace(/:$/, '')] = text(term.nextElementSibling);
  });
  function field(names) {
    for (var i = 0; i < names.length; i++) if (fields[names[i]]) return fields[names[i]];
    return '';
  }
  return {
    title: text(document.querySelector('h1')) || meta('og:title'),
    series: field(['series', 'reeks', 'serie']),
    number: field(['number', 'nummer']),
    publisher: field(['publisher', 'uitgever']),
    year: field(['year', 'jaar']),
    cover: meta('og:image')
  };
})();
