-- Stand-in do InterSystems Cache no PostgreSQL 15: os fragmentos de impressao dos relatorios e os metodos
-- de classe Utils.CSW1JavaProxy.getReport e removerRelatorio como funcoes SQL <classe>_<metodo>.
CREATE SCHEMA IF NOT EXISTS utils;

CREATE TABLE IF NOT EXISTS utils.fragmento (
	namespace varchar(64) NOT NULL,
	sessionid varchar(64) NOT NULL,
	relatorio varchar(64) NOT NULL,
	pagina integer NOT NULL,
	linha integer NOT NULL,
	coluna integer NOT NULL,
	fonte varchar(8),
	texto varchar(4000)
);

CREATE OR REPLACE FUNCTION utils.csw1javaproxy_getreport(p_session varchar, p_relatorio varchar, p_namespace varchar)
RETURNS TABLE (relatorio varchar, pagina integer, linha integer, coluna integer, fonte varchar, texto varchar)
LANGUAGE sql STABLE AS $$
	SELECT f.relatorio, f.pagina, f.linha, f.coluna, f.fonte, f.texto FROM utils.fragmento f
	WHERE f.sessionid = p_session AND f.relatorio = p_relatorio AND f.namespace = p_namespace
	ORDER BY f.pagina, f.linha, f.coluna
$$;

-- 0 quando removeu os fragmentos do relatorio, 1 quando nao havia nenhum
CREATE OR REPLACE FUNCTION utils.csw1javaproxy_removerrelatorio(p_session varchar, p_relatorio varchar, p_namespace varchar)
RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
	DELETE FROM utils.fragmento f WHERE f.sessionid = p_session AND f.relatorio = p_relatorio AND f.namespace = p_namespace;
	IF FOUND THEN
		RETURN 0;
	END IF;
	RETURN 1;
END
$$;
