// Stand-in for the 500px API, which no longer answers. It serves what FiveHundredPxService and
// GetArtSource ask for: GET /v1/photos (sort, image_size, rpp, feature, only, consumer_key) from
// the photos in photos.json beside it, and GET /images/<id>.png, a plain solid placeholder for
// every photo. Usage: node server.js [port] (default 8500), on 127.0.0.1.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'photos.json'), 'utf8'));
const placeholder = fs.readFileSync(path.join(__dirname, 'placeholder.png'));
const port = Number(process.argv[2] || 8500);

function send(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json'});
  res.end(JSON.stringify(body));
}

function listPhotos(query, host) {
  let photos = data.photos;
  // A feature that no photo is listed under, such as "(None)", filters nothing.
  const feature = query.get('feature');
  if (photos.some((p) => p.feature === feature)) {
    photos = photos.filter((p) => p.feature === feature);
  }
  const only = (query.get('only') || '').split(',').filter((name) => name !== '');
  if (only.length > 0) {
    const numbers = only.map((name) => data.categories.indexOf(name));
    photos = photos.filter((p) => numbers.includes(p.category));
  }
  const rpp = Number(query.get('rpp') || 20);
  return photos.slice(0, rpp).map((p) => ({
    id: p.id, name: p.name, user: {fullname: p.fullname}, category: p.category,
    nsfw: p.nsfw, width: p.width, height: p.height,
    image_url: 'http://' + host + '/images/' + p.id + '.png',
  }));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://' + req.headers.host);
  if (req.method === 'GET' && url.pathname === '/v1/photos') {
    if (!url.searchParams.get('consumer_key')) {
      return send(res, 401, {status: 401, error: 'Consumer key missing'});
    }
    return send(res, 200, {photos: listPhotos(url.searchParams, req.headers.host)});
  }
  if (req.method === 'GET' && /^\/images\/\d+\.png$/.test(url.pathname)) {
    res.writeHead(200, {'Content-Type': 'image/png', 'Content-Length': placeholder.length});
    return res.end(placeholder);
  }
  send(res, 404, {status: 404, error: 'Not found'});
});

server.listen(port, '127.0.0.1', () => console.log('500px stand-in on http://127.0.0.1:' + port));
