-- The platform's tables and its platform instance 1.
create table if not exists platform_instance (
	id bigint auto_increment primary key,
	client_logo varchar(255),
	vimeo_token varchar(255),
	modules varchar(1024)
);

create table if not exists operator (
	id bigint auto_increment primary key,
	display_name varchar(255),
	default_tab varchar(64),
	read_only int,
	user_code varchar(6) unique,
	browser_id bigint,
	trusted int,
	admin int,
	domain_id bigint
);

create table if not exists browser (
	id bigint auto_increment primary key,
	user_agent varchar(1024),
	user_ip varchar(64)
);

create table if not exists media_file (
	id bigint auto_increment primary key,
	title varchar(255),
	description varchar(4096),
	file_name varchar(255),
	content_type varchar(255),
	vimeo varchar(64),
	video_url varchar(1024),
	video_height int,
	picture_url varchar(1024),
	workflow int,
	folder_id bigint,
	creation_date timestamp,
	last_modified timestamp,
	operator_id bigint,
	show_in_gallery int
);

merge into platform_instance (id, client_logo) key (id) values (1, '[CLIENT_LOGO]');
