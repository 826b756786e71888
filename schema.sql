-- 网关与工具使用的 MariaDB 库、用户与表（表名、列名与代码中的 SQL 一致），以 root 执行：mysql < schema.sql
-- 库、用户与 system.properties、database.xml 一致
CREATE DATABASE IF NOT EXISTS mytools CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mytools'@'localhost' IDENTIFIED BY 'mytools';
CREATE USER IF NOT EXISTS 'mytools'@'%' IDENTIFIED BY 'mytools';
GRANT ALL ON mytools.* TO 'mytools'@'localhost';
GRANT ALL ON mytools.* TO 'mytools'@'%';
USE mytools;
-- Cgdz 电控：房间及电量
CREATE TABLE IF NOT EXISTS kd_room (
	room_id INT NOT NULL,
	xiaoqu_id INT NOT NULL,
	xiaoqu VARCHAR(50) NOT NULL,
	Loudong VARCHAR(50) NOT NULL,
	room VARCHAR(50) NOT NULL,
	allAmp FLOAT NOT NULL DEFAULT 0,
	usedAmp FLOAT NOT NULL DEFAULT 0
);
-- Cgdz 电控：充值记录
CREATE TABLE IF NOT EXISTS kd_tmp (
	buyer_id VARCHAR(30),
	xiaoqu_id INT,
	room_id INT,
	tranamt FLOAT,
	endatatime DATETIME,
	custsn VARCHAR(40)
);
-- Farad 电控：账户余额
CREATE TABLE IF NOT EXISTS fjye (
	fno VARCHAR(30) NOT NULL PRIMARY KEY,
	syje DECIMAL(12,2) NOT NULL DEFAULT 0
);
-- Farad 电控：充值记录
CREATE TABLE IF NOT EXISTS FJCZJL (
	FNO VARCHAR(30) NOT NULL,
	TIME DATETIME NOT NULL,
	CZJE DECIMAL(12,2) NOT NULL,
	DL INT NOT NULL
);
