// The Parse backend that My apps (sync/UpdateMyApps) reads: parse-server on PostgreSQL, on this
// machine only, with the application id and client key the app passes. On start it seeds the APP
// class from seed.json, each appLogo a Parse file holding a small plain PNG placeholder.
// Started by start.sh, which prepares the database first.
'use strict';
const fs = require('fs');
const path = require('path');
const express = require('express');
const {ParseServer} = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = Number(process.env.PARSE_PORT || 1337);
const SERVER_URL = 'http://127.0.0.1:' + PORT + '/parse';
const APP_ID = 'YOUR_PARSE_APPLICATION_ID';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'fiveadvancedconfig-local-master';

async function seed() {
  const headers = {'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY};
  const apps = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
  for (const app of apps) {
    const upload = await fetch(SERVER_URL + '/files/' + app.logo, {
      method: 'POST', headers: {...headers, 'Content-Type': 'image/png'},
      body: fs.readFileSync(path.join(__dirname, app.logo)),
    });
    const logo = await upload.json();
    const object = {appName: app.appName, appUrl: app.appUrl, package: app.package,
      appLogo: {__type: 'File', name: logo.name}};
    if (app.description) object.description = app.description;
    const created = await fetch(SERVER_URL + '/classes/APP', {
      method: 'POST', headers: {...headers, 'Content-Type': 'application/json'},
      body: JSON.stringify(object),
    });
    if (!created.ok) throw new Error('seeding ' + app.appName + ': ' + (await created.text()));
  }
  console.log('Seeded ' + apps.length + ' APP objects');
}

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://fiveapps:fiveapps@127.0.0.1:5432/fiveapps',
    appId: APP_ID,
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    filesAdapter: new FSFilesAdapter(),
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise((resolve) => app.listen(PORT, '127.0.0.1', resolve));
  console.log('Parse backend on ' + SERVER_URL);
  await seed();
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
