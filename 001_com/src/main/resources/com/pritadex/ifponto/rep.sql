CREATE TABLE equipamento (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  codigo_ifponto TEXT NOT NULL UNIQUE,
  numero INTEGER,
  modelo TEXT,
  nome TEXT,
  ip TEXT,
  porta INTEGER,
  login TEXT,
  senha TEXT,
  config TEXT,
  dtcreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE pessoa (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  codigo_ifponto TEXT NOT NULL UNIQUE,
  nome TEXT,
  pis TEXT,
  id_ifponto TEXT,
  verificar_biometria INTEGER DEFAULT 1,
  login TEXT,
  senha TEXT,
  dtcreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE pessoa_equipamento (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  equipamento_id INTEGER NOT NULL REFERENCES equipamento(id),
  pessoa_id INTEGER NOT NULL REFERENCES pessoa(id),
  operacao TEXT DEFAULT 'incluir',
  situacao INTEGER DEFAULT 1,
  sincronizado BOOLEAN DEFAULT FALSE,
  erro TEXT DEFAULT '',
  dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (equipamento_id, pessoa_id)
);

CREATE TABLE cartao (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pessoa_id INTEGER NOT NULL REFERENCES pessoa(id),
  numero TEXT NOT NULL UNIQUE,
  tipo TEXT,
  tecnologia TEXT,
  hrinicio TEXT,
  hrfim TEXT,
  liberador INTEGER DEFAULT 0,
  ativo INTEGER DEFAULT 1,
  json TEXT,
  dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE biometria (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pessoa_id INTEGER NOT NULL REFERENCES pessoa(id),
  template TEXT,
  vendor TEXT,
  encode TEXT,
  json TEXT,
  dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE evento (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  pessoa_id INTEGER NOT NULL REFERENCES pessoa(id),
  equipamento_id INTEGER NOT NULL REFERENCES equipamento(id),
  datahora TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  tipo_afd INTEGER DEFAULT 3,
  sincronizado INTEGER DEFAULT 0
);
