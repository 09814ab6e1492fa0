create table if not exists ui_set (
	id bigint auto_increment primary key,
	name varchar(255) not null,
	version varchar(255) not null,
	unique (name, version)
);

create table if not exists ui_resource (
	id bigint auto_increment primary key,
	name varchar(255),
	version varchar(255),
	type varchar(20) not null,
	path varchar(1024),
	content clob,
	content_size int,
	creation_time timestamp,
	last_modified timestamp
);

create table if not exists ui_set_resource (
	set_id bigint not null references ui_set (id),
	resource_id bigint not null references ui_resource (id),
	position int not null,
	primary key (set_id, resource_id)
);
