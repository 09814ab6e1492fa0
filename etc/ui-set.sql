-- Defines the set jquery-ui-custom:1.11.4 from the newest imported resource of each type of that name and version.
merge into ui_set (name, version) key (name, version) values ('jquery-ui-custom', '1.11.4');
delete from ui_set_resource where set_id = (select id from ui_set where name = 'jquery-ui-custom' and version = '1.11.4');
insert into ui_set_resource (set_id, resource_id, position)
	select s.id, max(r.id), max(r.id) from ui_set s join ui_resource r on r.name = s.name and r.version = s.version
	where s.name = 'jquery-ui-custom' and s.version = '1.11.4' group by s.id, r.type;
