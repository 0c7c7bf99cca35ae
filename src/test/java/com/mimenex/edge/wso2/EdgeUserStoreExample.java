/*
 * A command-line harness that builds an EdgeUserStore on an H2 database outside any Carbon server
 * and runs one store call per invocation. create prepares the thread's Carbon tenant context and
 * the realm settings, then hands the data source to the store; main picks the call from the first
 * argument.
 */
package com.mimenex.edge.wso2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.user.api.RealmConfiguration;

/** Stands in for the WSO2 Carbon server that loads the user store. */
public class EdgeUserStoreExample {

	public static EdgeUserStore create(String url) throws Exception {
		// The Carbon context reads this property, so it must be set before the thread-local
		// context is fetched.
		System.setProperty("carbon.home", "target");
		PrivilegedCarbonContext context = PrivilegedCarbonContext.getThreadLocalCarbonContext();
		context.setTenantDomain("carbon.super");
		// -1234 here must match the tenant id passed to the store below.
		context.setTenantId(-1234);
		JdbcDataSource dataSource = new JdbcDataSource();
		// H2 runs the schema script each time a connection opens.
		dataSource.setURL(url + ";INIT=RUNSCRIPT FROM 'classpath:dbscripts/h2.sql'");
		RealmConfiguration realmConfig = new RealmConfiguration();
		realmConfig.getUserStoreProperties().put("PasswordDigest", "SHA-256");
		realmConfig.setEveryOneRoleName("Internal/everyone");
		Map<String, Object> properties = new HashMap<>();
		properties.put("um.datasource", dataSource);
		return new EdgeUserStore(realmConfig, properties, null, null, null, -1234);
	}

	public static void main(String[] args) throws Exception {
		EdgeUserStore store = create("jdbc:h2:./target/users");
		// Needs at least two arguments; for "grant erin readers writers" this yields [readers,
		// writers].
		String[] roles = Arrays.copyOfRange(args, 2, args.length);
		if (args[0].equals("add"))
			store.addUser(args[1], args[2], null, null, null, false);
		else if (args[0].equals("role"))
			store.addRole(args[1], null, null);
		else if (args[0].equals("auth"))
			System.out.println(store.authenticate(args[1], args[2]));
		else if (args[0].equals("list"))
			System.out.println(Arrays.toString(store.listUsers(args[1], 100)));
		else {
			// "revoke" passes the roles as the list to remove and "grant" as the list to add; any
			// other command passes null for both and only prints the user's roles.
			store.updateRoleListOfUser(args[1], args[0].equals("revoke") ? roles : null, args[0].equals("grant") ? roles : null);
			System.out.println(Arrays.toString(store.getRoleListOfUser(args[1])));
		}
		// Ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
