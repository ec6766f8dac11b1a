-- The htc schema: run by H2 (Oracle mode) each time a connection opens the database.
create schema if not exists htc;

create table if not exists htc.queue_space (
  table_space_id varchar2(255) not null primary key,
  queue_head number(10),
  queue_tail number(10),
  queue_max number(10),
  queue_length number(10),
  is_suspended_flag char(1),
  hold_timeout number(19)
);

create table if not exists htc.message_queue (
  table_space_id varchar2(255) not null,
  message_sequence_number number(10) not null,
  hold_timestamp timestamp,
  document_id varchar2(255),
  event_id number(10),
  workflow_id varchar2(255),
  sender_id varchar2(255),
  message_time timestamp,
  message_properties clob,
  constraint message_queue_PK primary key (table_space_id, message_sequence_number)
);

create table if not exists htc.workflow_properties (
  workflow_id varchar2(255) not null,
  wf_id_name varchar2(255) not null,
  wf_id_value varchar2(4000)
);

create table if not exists htc.event_log (
  table_space_id varchar2(255) not null,
  document_id varchar2(255) not null,
  event_date timestamp,
  event_type varchar2(255),
  error_message varchar2(256)
);

create table if not exists htc.life_jacket (
  name varchar2(255),
  content clob,
  jacket_date date
);
