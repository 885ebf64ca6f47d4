/*
 * Stand-in for the ZentaNo family server. The real family server is another program and is not
 * rebuilt here; this one only lets the app be run and tried on a machine.
 *
 * It relays between the phones (role "mom") and their helpers (role "son"), pairs them with
 * 6-digit codes, tracks presence, and plays the assistant plainly from the instruction's own text
 * (one step per sentence). Everything lives in memory only.
 *
 * Start: node stubs/server.js PORT FAMILYCODE   (listens on 127.0.0.1, any path, e.g. /ws)
 */
'use strict';
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const [port, family] = process.argv.slice(2);
if (!port || !family) { console.error('usage: node server.js PORT FAMILYCODE'); process.exit(1); }

const DAY = 24 * 60 * 60 * 1000;
const PACE = 300; // ms between two steps of the assistant
const moms = new Map();  // phone id -> { id, name, helper (son hid or ""), ws, code }
const sons = new Map();  // son hid  -> { hid, name, ws, watch: Set of phone ids, selected }
const codes = new Map(); // pair code -> { id, expires }
const runs = new Map();  // phone id -> assistant run { sentences, i, wait, timer }
const COMMANDS = ['start_task', 'takeover', 'pause', 'resume', 'stop', 'refresh', 'say', 'manual',
  'secret', 'secret_cancel', 'confirm'];

function send(ws, type, fields) {
  if (ws && ws.readyState === ws.OPEN) ws.send(JSON.stringify({ ...fields, type }));
}
const online = (mom) => !!(mom && mom.ws);
const helperOf = (mom) => (mom && mom.helper ? sons.get(mom.helper) : undefined);
const toSon = (mom, type, fields) => send(helperOf(mom)?.ws, type, fields);

// ---- pairing and presence ----

function newPairCode(mom) {
  if (mom.code) codes.delete(mom.code);
  let code;
  do code = String(crypto.randomInt(1000000)).padStart(6, '0'); while (codes.has(code));
  const expires = Date.now() + DAY;
  codes.set(code, { id: mom.id, expires });
  mom.code = code;
  send(mom.ws, 'pair_code', { code, expires });
}

function dropPairCode(mom) {
  if (mom.code) codes.delete(mom.code);
  mom.code = null;
}

// What a son sees of one phone; a phone not seen since the start is offline, not revoked.
function device(id, son) {
  const mom = moms.get(id);
  return { id, name: mom ? mom.name : '', online: online(mom), revoked: mom ? mom.helper !== son.hid : false };
}

function notify(id) {
  for (const son of sons.values()) {
    if (son.ws && son.watch.has(id)) send(son.ws, 'presence', { devices: [device(id, son)] });
  }
}

// The phone no longer has a helper: the run ends, she gets a new code, her watchers see it revoked.
function unpair(mom) {
  endRun(mom.id);
  mom.helper = '';
  newPairCode(mom);
  notify(mom.id);
}

// ---- the assistant, played from the instruction's text ----

function startRun(mom, text) {
  endRun(mom.id);
  const sentences = String(text).split(/(?<=[.!?])\s+|\n+/).map((s) => s.trim()).filter(Boolean);
  runs.set(mom.id, { sentences, i: 0, wait: 'consent', timer: null });
}

function endRun(id) {
  const run = runs.get(id);
  if (run) clearTimeout(run.timer);
  runs.delete(id);
}

// Ends the run with a result for the son, and sets the phone back to idle.
function finish(mom, success, summary) {
  endRun(mom.id);
  toSon(mom, 'done', { success, summary });
  send(mom.ws, 'stop', { helper: helperOf(mom)?.name || '' });
}

function next(mom) {
  const run = runs.get(mom.id);
  if (!run) return;
  run.wait = null;
  if (run.i >= run.sentences.length) {
    const n = run.sentences.length;
    return finish(mom, true, `C'est fait : ${n} étape${n > 1 ? 's' : ''} suivie${n > 1 ? 's' : ''}.`);
  }
  const s = run.sentences[run.i++];
  toSon(mom, 'step', { text: s });
  if (/mot de passe|password|code secret/i.test(s)) {
    run.wait = 'secret';
    toSon(mom, 'need_secret', { label: s });
  } else if (/demande[- ]moi/i.test(s)) {
    run.wait = 'confirm';
    toSon(mom, 'need_confirm', { question: s });
  } else {
    run.timer = setTimeout(() => next(mom), PACE);
  }
}

// Answers of the son to a waiting run.
function answer(mom, msg) {
  const run = runs.get(mom.id);
  if (!run) return;
  const goOn = () => { run.wait = null; run.timer = setTimeout(() => next(mom), PACE); };
  if (msg.type === 'stop') endRun(mom.id);
  else if (run.wait === 'secret' && msg.type === 'secret') goOn();
  else if (run.wait === 'secret' && msg.type === 'secret_cancel') finish(mom, false, 'Arrêté : pas de mot de passe donné.');
  else if (run.wait === 'confirm' && msg.type === 'confirm') {
    if (msg.yes === true) goOn();
    else finish(mom, false, 'Arrêté : tu as répondu non.');
  }
}

// ---- messages ----

function onHello(ws, msg) {
  if (msg.token !== family) return ws.close(4003, 'family code refused');
  if (msg.role === 'mom' && msg.id) {
    const mom = moms.get(msg.id) || { id: msg.id, code: null };
    if (mom.ws && mom.ws !== ws) mom.ws.close(4000, 'connected elsewhere');
    Object.assign(mom, { name: msg.name || '', helper: msg.helper || '', ws });
    moms.set(mom.id, mom);
    ws.who = { role: 'mom', id: mom.id };
    if (mom.helper) dropPairCode(mom);
    else if (!mom.code || codes.get(mom.code).expires < Date.now()) newPairCode(mom);
    else send(ws, 'pair_code', { code: mom.code, expires: codes.get(mom.code).expires });
    notify(mom.id);
  } else if (msg.role === 'son' && msg.hid) {
    const son = sons.get(msg.hid) || { hid: msg.hid, watch: new Set(), selected: null };
    if (son.ws && son.ws !== ws) son.ws.close(4000, 'connected elsewhere');
    Object.assign(son, { name: msg.name || '', ws });
    sons.set(son.hid, son);
    ws.who = { role: 'son', id: son.hid };
  } else {
    ws.close(4004, 'device refused');
  }
}

function onSon(son, msg) {
  const mine = (id) => { const m = moms.get(id); return m && m.helper === son.hid ? m : null; };
  switch (msg.type) {
    case 'watch':
      son.watch = new Set((Array.isArray(msg.ids) ? msg.ids : []).map(String));
      return send(son.ws, 'presence', { devices: [...son.watch].map((id) => device(id, son)) });
    case 'select': {
      son.selected = String(msg.id);
      const mom = mine(son.selected);
      return mom && send(mom.ws, 'refresh', { helper: son.name });
    }
    case 'link': {
      const entry = codes.get(String(msg.code || ''));
      const mom = entry && entry.expires > Date.now() ? moms.get(entry.id) : null;
      if (!mom) return send(son.ws, 'link_error', { text: 'Code inconnu ou expiré. Demande un nouveau code sur son téléphone.' });
      dropPairCode(mom);
      endRun(mom.id);
      mom.helper = son.hid;
      son.watch.add(mom.id);
      send(son.ws, 'linked', { id: mom.id, name: mom.name, online: online(mom) });
      return send(mom.ws, 'linked', { hid: son.hid, name: son.name });
    }
    case 'unlink': {
      const mom = mine(msg.id);
      if (son.selected === msg.id) son.selected = null;
      if (!mom) return;
      send(mom.ws, 'unlinked', {});
      return unpair(mom);
    }
  }
  if (!COMMANDS.includes(msg.type)) return;
  const mom = mine(son.selected);
  if (!online(mom)) return send(son.ws, 'error', { text: "Le téléphone choisi n'est pas joignable." });
  if (msg.type === 'start_task') startRun(mom, msg.text || '');
  send(mom.ws, msg.type, { ...msg, helper: son.name });
  answer(mom, msg);
}

function onMom(mom, msg) {
  switch (msg.type) {
    case 'hello': return;
    case 'pair_code': if (!mom.helper) newPairCode(mom); return;
    case 'unlink': if (mom.helper) unpair(mom); return;
    case 'consent': {
      const run = runs.get(mom.id);
      if (!run || run.wait !== 'consent') return;
      return msg.yes === true ? next(mom) : endRun(mom.id);
    }
  }
  // The phone ended the session itself (refused, blocked, finished): the run ends too.
  if (msg.type === 'done' || msg.type === 'blocked') endRun(mom.id);
  const son = helperOf(mom);
  if (!son) return;
  if (msg.type === 'status') {
    return send(son.ws, 'status', { ...msg, deviceId: mom.id, deviceName: mom.name, deviceOnline: true });
  }
  if (son.selected === mom.id) send(son.ws, msg.type, msg);
}

const wss = new WebSocketServer({ host: '127.0.0.1', port: Number(port) });
wss.on('connection', (ws) => {
  ws.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(data.toString()); } catch { return; }
    if (!msg || typeof msg.type !== 'string') return;
    if (!ws.who) { if (msg.type === 'hello') onHello(ws, msg); return; }
    if (ws.who.role === 'son') onSon(sons.get(ws.who.id), msg);
    else onMom(moms.get(ws.who.id), msg);
  });
  ws.on('close', () => {
    if (!ws.who) return;
    if (ws.who.role === 'son') {
      const son = sons.get(ws.who.id);
      if (son.ws === ws) son.ws = null;
      return;
    }
    const mom = moms.get(ws.who.id);
    if (mom.ws !== ws) return; // replaced by a newer connection of the same phone
    mom.ws = null;
    if (runs.has(mom.id)) { endRun(mom.id); toSon(mom, 'done', { success: false, summary: "Le téléphone s'est déconnecté." }); }
    notify(mom.id);
  });
});
wss.on('listening', () => console.log(`family server stand-in on ws://127.0.0.1:${port}/ws`));
