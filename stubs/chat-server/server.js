// Stand-in for the chat server that the app talks to, which can't be had here. Written from the
// app's own calls: the REST API of ApiConnection, Socket.IO (join_user, admin_reply, message_seen)
// and the uploaded files that ChatAdapter.buildFullUrl completes. Messages live in memory, per user.
// The admin's side is two HTTP calls: POST /admin/reply {user_id, message} and
// POST /admin/seen {user_id, message_id?}.  Usage: node server.js [port]   (listens on 127.0.0.1)
const express = require('express');
const multer = require('multer');
const fs = require('fs');
const os = require('os');
const path = require('path');
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT || 3000);
const appKey = process.env.CHAT_APP_KEY || 'callatro-android';
const uploadDir = fs.mkdtempSync(path.join(os.tmpdir(), 'chat-uploads-'));
const ADMIN_ID = '1';

const app = express();
const server = http.createServer(app);
const io = new Server(server);
const upload = multer({ dest: uploadDir });
const chats = new Map(); // user id -> messages, oldest first
let nextId = 1;

const pad = (n) => String(n).padStart(2, '0');
const now = (d = new Date()) =>
  `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
  `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const chatOf = (userId) => {
  if (!chats.has(userId)) chats.set(userId, []);
  return chats.get(userId);
};

function addMessage(userId, fromAdmin, fields) {
  const msg = {
    id: String(nextId++), conversation_id: userId,
    sender_type: fromAdmin ? 'admin' : 'user', sender_id: fromAdmin ? ADMIN_ID : userId,
    message_type: 'text', message: '', file_url: '', file_name: '', file_size: '', mime_type: '',
    duration_ms: 0, is_seen: '0', seen_at: '', created_at: now(), ...fields,
  };
  chatOf(userId).push(msg);
  return msg;
}

function markSeen(messages) {
  for (const m of messages) if (m.is_seen !== '1') Object.assign(m, { is_seen: '1', seen_at: now() });
}

const EXT_TYPES = {
  '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif', '.webp': 'image/webp',
  '.pdf': 'application/pdf', '.mp3': 'audio/mpeg', '.m4a': 'audio/mp4', '.aac': 'audio/aac',
  '.wav': 'audio/wav', '.ogg': 'audio/ogg', '.amr': 'audio/amr',
};

// The app sends application/octet-stream for files of its own, so the extension decides then.
function typeOf(file) {
  let mime = file.mimetype;
  if (!mime || mime === 'application/octet-stream') {
    mime = EXT_TYPES[path.extname(file.originalname).toLowerCase()] || 'application/octet-stream';
  }
  if (mime.startsWith('image/')) return { mime, type: 'image' };
  if (mime.startsWith('audio/')) return { mime, type: 'audio' };
  if (mime === 'application/pdf') return { mime, type: 'pdf' };
  return { mime, type: 'file' };
}

// Every app call carries app_key and user_id; a wrong key or no user is refused with status false.
function appUser(req, res) {
  const src = req.method === 'GET' ? req.query : req.body || {};
  if (src.app_key !== appKey) {
    res.status(401).json({ status: false, message: 'Invalid app key' });
    return null;
  }
  if (!src.user_id) {
    res.status(400).json({ status: false, message: 'user_id is required' });
    return null;
  }
  return String(src.user_id);
}

app.use(express.json());
app.use('/uploads', express.static(uploadDir));

app.get('/chat/messages', (req, res) => {
  const userId = appUser(req, res);
  if (!userId) return;
  const all = chatOf(userId);
  const limit = Math.max(1, Number(req.query.limit) || 20);
  const totalPages = Math.max(1, Math.ceil(all.length / limit));
  const page = Math.min(Math.max(1, Number(req.query.page) || 1), totalPages);
  // Page 1 holds the newest messages; every page is oldest first.
  const end = all.length - (page - 1) * limit;
  res.json({ status: true, page, total_pages: totalPages, messages: all.slice(Math.max(0, end - limit), end) });
});

app.post('/chat/send', (req, res) => {
  const userId = appUser(req, res);
  if (!userId) return;
  const text = String(req.body.message || '').trim();
  if (!text) return res.status(400).json({ status: false, message: 'message is required' });
  res.json({ status: true, message: addMessage(userId, false, { message: text }) });
});

app.post('/chat/upload', upload.single('file'), (req, res) => {
  const userId = appUser(req, res);
  if (!userId) return;
  if (!req.file) return res.status(400).json({ status: false, message: 'file is required' });
  const { mime, type } = typeOf(req.file);
  const stored = req.file.filename + path.extname(req.file.originalname).toLowerCase();
  fs.renameSync(req.file.path, path.join(uploadDir, stored));
  const msg = addMessage(userId, false, {
    message_type: type, message: req.body.message || '', file_url: `uploads/${stored}`,
    file_name: req.file.originalname, file_size: String(req.file.size), mime_type: mime,
  });
  res.json({ status: true, message: msg });
});

app.post('/chat/seen', (req, res) => {
  const userId = appUser(req, res);
  if (!userId) return;
  markSeen(chatOf(userId).filter((m) => m.sender_type === 'admin'));
  res.json({ status: true });
});

app.post('/admin/reply', (req, res) => {
  const { user_id: userId, message } = req.body || {};
  if (!userId || !String(message || '').trim()) {
    return res.status(400).json({ status: false, message: 'user_id and message are required' });
  }
  const msg = addMessage(String(userId), true, { message: String(message).trim() });
  io.to(`user_${userId}`).emit('admin_reply', msg);
  res.json({ status: true, message: msg });
});

app.post('/admin/seen', (req, res) => {
  const { user_id: userId, message_id: messageId } = req.body || {};
  if (!userId) return res.status(400).json({ status: false, message: 'user_id is required' });
  const mine = chatOf(String(userId)).filter((m) => m.sender_type === 'user');
  if (messageId) {
    const msg = mine.find((m) => m.id === String(messageId));
    if (!msg) return res.status(404).json({ status: false, message: 'no such message' });
    markSeen([msg]);
    io.to(`user_${userId}`).emit('message_seen', { message_id: msg.id });
  } else {
    markSeen(mine);
    io.to(`user_${userId}`).emit('message_seen', { type: 'all' });
  }
  res.json({ status: true });
});

io.on('connection', (socket) => {
  socket.on('join_user', (data) => {
    if (data && data.user_id !== undefined) socket.join(`user_${data.user_id}`);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`chat server stub on http://127.0.0.1:${port}/`));
