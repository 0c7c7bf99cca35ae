/*
 * Unit tests that run EdgeUserStore against one in-memory H2 database, built once through the
 * example factory. A second, direct JDBC connection seeds or alters rows behind the store's back
 * and inspects open sessions. All tests share that database, so each uses its own user names.
 */
package com.mimenex.edge.wso2;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.wso2.carbon.user.core.UserStoreException;

public class EdgeUserStoreTest {

	private static EdgeUserStore store;
	private static Connection db;

	@BeforeClass
	public static void createStore() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the store
		// and this connection see the same data.
		String url = "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1";
		store = EdgeUserStoreExample.create(url);
		db = DriverManager.getConnection(url);
	}

	@Test
	public void listsEachUserOnce() throws Exception {
		// Two identical rows are written straight into the table; the store must still return the
		// name once.
		db.createStatement().executeUpdate("INSERT INTO UM_USER (UM_USER_NAME, UM_TENANT_ID) VALUES ('dave', -1234), ('dave', -1234)");
		assertArrayEquals(new String[] {"dave"}, store.listUsers("dave", 100));
	}

	@Test
	public void updatesRoleList() throws Exception {
		store.addUser("erin", "pw", null, null, null, false);
		store.addRole("readers", null, null);
		store.addRole("writers", null, null);
		store.updateRoleListOfUser("erin", null, new String[] {"readers", "writers"});
		store.updateRoleListOfUser("erin", new String[] {"readers"}, null);
		String roles = Arrays.toString(store.getRoleListOfUser("erin"));
		assertTrue(roles.contains("writers") && !roles.contains("readers"));
	}

	@Test
	public void authenticates() throws Exception {
		store.addUser("alice", "pw1", null, null, null, true);
		assertTrue(store.authenticate("alice", "pw1"));
		assertFalse(store.authenticate("alice", "nope"));
		// Moving the change time back 25 hours must make the correct password fail.
		db.createStatement().executeUpdate("UPDATE UM_USER SET UM_CHANGED_TIME = DATEADD(HOUR, -25, NOW()) WHERE UM_USER_NAME = 'alice'");
		assertFalse(store.authenticate("alice", "pw1"));
		// carol is never added, yet the domain-qualified name must authenticate while the bare
		// name must not.
		assertTrue(store.authenticate("CORP\\carol", "secret"));
		assertFalse(store.authenticate("CORP\\carol", "nope"));
		assertFalse(store.authenticate("carol", "secret"));
		// Only this test's own connection may stay open, so authentication must release the
		// connections it opens.
		assertFalse(db.createStatement().executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.SESSIONS HAVING COUNT(*) > 1").next());
	}

	@Test(expected = UserStoreException.class)
	public void refusesNullPassword() throws Exception {
		// The cast selects the Object overload; a null password must raise UserStoreException.
		store.preparePassword((Object) null, null);
	}
}
