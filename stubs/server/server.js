/*
 * Stand-in server for the three remote services that the app names, run on this machine over plain HTTP:
 *  - the video store (VideoStoreActivity: https://videos.example/store/): GET /store/index.json, the pages
 *    /store/<name>.html that the list rows show, and /store/<name>.mp4, .vir, .wrk beside each page;
 *  - the street videos (VideoStreetActivity, VideoStreetView: http://streetview.example/videos/):
 *    GET /videos/index.json and /videos/<name>.mp4, .vir (neighbour links name other entries' url);
 *  - Telelab (MainActivity: https://telelab1.example, https://telelab2.example): Socket.IO events "stream"
 *    and "endStream" on the same port.
 * Files are served from ./data (data/store/, data/videos/). The index.json files and store pages are written
 * by hand; the .mp4/.vir (and .wrk) files are made by the app from the sample frames (the store's with
 * MainActivity's recorder, the street videos' with its video panorama maker, which keeps each frame's azimuth
 * and pitch and the location; MyVideosActivity saves the .wrk on close) and copied here under the names the
 * indexes list; a file not there answers 404.
 * Start: cd stubs/server && npm install && node server.js
 * Env: PORT (default 8642), TELELAB_DIR (default ./telelab-out): <TELELAB_DIR>/<roomID>/ holds the room's latest
 * image.jpg, screen.jpg and data.json (the inflated raw values), and a file "ended" once the room is closed.
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '8642', 10);
const DATA_DIR = path.join(__dirname, 'data');
const TELELAB_DIR = path.resolve(process.env.TELELAB_DIR || path.join(__dirname, 'telelab-out'));

const TYPES = {
  '.json': 'application/json', '.html': 'text/html; charset=utf-8', '.mp4': 'video/mp4',
  '.vir': 'application/octet-stream', '.wrk': 'application/json', '.png': 'image/png', '.jpg': 'image/jpeg'
};

function log(line) {
  console.log(new Date().toISOString() + ' ' + line);
}

// Static files under data/, GET and HEAD only; anything missing or outside data/ is 404.
const server = http.createServer(function (req, res) {
  let file = null;
  try {
    file = path.join(DATA_DIR, path.normalize(decodeURIComponent(req.url.split('?')[0])));
  } catch (e) {
    // a malformed escape in the URL falls through to 404
  }
  fs.stat(file || DATA_DIR, function (err, stat) {
    if (!file || !file.startsWith(DATA_DIR + path.sep) || err || !stat.isFile()
        || (req.method !== 'GET' && req.method !== 'HEAD')) {
      log('http ' + req.method + ' ' + req.url + ' 404');
      res.writeHead(404, { 'Content-Type': 'text/plain', 'Content-Length': 10 });
      res.end('Not found\n');
      return;
    }
    log('http ' + req.method + ' ' + req.url + ' 200 ' + stat.size);
    res.writeHead(200, {
      'Content-Type': TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream',
      'Content-Length': stat.size
    });
    if (req.method === 'HEAD') res.end();
    else fs.createReadStream(file).pipe(res);
  });
});

// Telelab: rooms that are streaming now, by room id.
const liveRooms = new Map();

function roomFolder(roomID) {
  const folder = path.join(TELELAB_DIR, encodeURIComponent(String(roomID)));
  fs.mkdirSync(folder, { recursive: true });
  return folder;
}

// "image" and "screen" are Base64.DEFAULT text (line breaks inside); "data" is Util.compress output
// (zlib), as base64 text or, if the client sent a byte[], as a binary attachment.
function bytes(value) {
  return Buffer.isBuffer(value) ? value : Buffer.from(String(value), 'base64');
}

const io = new Server(server);
io.on('connection', function (socket) {
  log('telelab connect ' + socket.id);

  // The events are handled on receipt, in order: socket.on() handlers run on the next tick and are dropped once
  // the socket is disconnected, and the client's disconnect often comes in the same read as its endStream.
  const handlers = {};
  // Rooms this socket has ended: a frame the client's send loop still had on its way after endStream is dropped.
  const ended = new Set();
  socket.use(function (event, next) {
    next();
    if (handlers[event[0]]) handlers[event[0]](event[1]);
  });

  handlers.stream = function (message) {
    try {
      if (ended.has(message.roomID)) return;
      const frame = (message.frames && message.frames[0]) || {};
      const folder = roomFolder(message.roomID);
      const parts = [];
      if (!liveRooms.has(message.roomID)) fs.rmSync(path.join(folder, 'ended'), { force: true });
      liveRooms.set(message.roomID, { passcode: message.roomPasscode, dataID: message.dataID, socket: socket.id });
      if (frame.image != null) {
        const image = bytes(frame.image);
        fs.writeFileSync(path.join(folder, 'image.jpg'), image);
        parts.push('image=' + image.length);
      }
      if (frame.screen != null) {
        const screen = bytes(frame.screen);
        fs.writeFileSync(path.join(folder, 'screen.jpg'), screen);
        parts.push('screen=' + screen.length);
      }
      if (frame.data != null) {
        // The inflated bytes are the downsampled raw values (hundredths of a kelvin), big-endian int32.
        const raw = zlib.inflateSync(bytes(frame.data));
        const values = [];
        for (let i = 0; i + 4 <= raw.length; i += 4) values.push(raw.readInt32BE(i));
        fs.writeFileSync(path.join(folder, 'data.json'),
            JSON.stringify({ roomID: message.roomID, dataID: message.dataID, values: values }));
        parts.push('data=' + values.length + ' values');
      }
      log('telelab stream room=' + message.roomID + ' dataID=' + message.dataID + ' ' + parts.join(' '));
    } catch (e) {
      log('telelab stream error ' + e.message);
    }
  };

  handlers.endStream = function (message) {
    const roomID = message && message.roomID;
    ended.add(roomID);
    liveRooms.delete(roomID);
    fs.writeFileSync(path.join(roomFolder(roomID), 'ended'), new Date().toISOString() + '\n');
    log('telelab endStream room=' + roomID);
  };

  socket.on('disconnect', function (reason) {
    log('telelab disconnect ' + socket.id + ' ' + reason);
  });
});

server.listen(PORT, '127.0.0.1', function () {
  log('stand-in server on http://127.0.0.1:' + PORT + '/ (store/, videos/, socket.io), telelab out ' + TELELAB_DIR);
});
