/*
 * Authenticates users of a JDBC-backed user store by combining a database password check with a
 * native credential check, and otherwise reuses the parent JDBC store. doAuthenticate reads the
 * user row with the configured SelectUserSQL and compares the given password with the stored one.
 * It then calls BaseWSJNI.validate with the username and its domain prefix. preparePassword keeps
 * passwords as plain text so that stored and given values compare directly. doListUsers removes
 * duplicate names from the parent's listing.
 */
package com.mimenex.edge.wso2;

import com.ca.mimenex.edge.app.base.jni.BaseWSJNI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserRealm;
import org.wso2.carbon.user.core.UserStoreException;
import org.wso2.carbon.user.core.claim.ClaimManager;
import org.wso2.carbon.user.core.jdbc.JDBCUserStoreManager;
import org.wso2.carbon.user.core.profile.ProfileConfigurationManager;
import org.wso2.carbon.user.core.util.DatabaseUtil;
import org.wso2.carbon.utils.Secret;

public class EdgeUserStore extends JDBCUserStoreManager {

	private static final Logger logger = Logger.getLogger(EdgeUserStore.class);
    
    public EdgeUserStore(RealmConfiguration realmConfig,
            Map<String, Object> properties, ClaimManager claimManager,
            ProfileConfigurationManager profileManager, UserRealm realm,
            Integer tenantId) throws UserStoreException {
    	
        super(realmConfig, properties, claimManager, profileManager, realm, tenantId);
        logger.info("EdgeUserStore initialized...");

    }

    
     public boolean doAuthenticate(String username, Object password) throws UserStoreException {
 		
    	boolean isAuthenticated = false;

    	// A null username or password returns false without opening a connection.
    	if (username != null && password != null) {
     			Connection dbConnection = null;
                ResultSet rs = null;
                PreparedStatement prepStmt = null;
    		try {
    			String candidatePassword = new String(Secret.getSecret(password).getChars());
     			

    			dbConnection = getDBConnection();
                dbConnection.setAutoCommit(false);
                String sql = realmConfig.getUserStoreProperty("SelectUserSQL");

                if(logger.isDebugEnabled())
                {
                	logger.debug(sql);
                }
                
                prepStmt = dbConnection.prepareStatement(sql);
                prepStmt.setString(1, username);

                // The tenant id is bound as the second parameter only when the configured SQL
                // mentions UM_TENANT_ID, so the query must use that order of placeholders.
                if (sql.contains("UM_TENANT_ID")) {
                    prepStmt.setInt(2, tenantId);
                }

                rs = prepStmt.executeQuery();

                if (rs.next()) {

                	// Columns are read by position: column 3 must hold the password, 5 the
                	// require-change flag and 6 the last change time.
                	String storedPassword = rs.getString(3); 
                	boolean requireChange = rs.getBoolean(5);

                    Timestamp changedTime =rs.getTimestamp(6);
                    GregorianCalendar gc = new GregorianCalendar();
                    // The cutoff is now minus 24 hours, so a flagged row whose change time is 30
                    // hours old fails the test below and is not authenticated by the database.
                    gc.add(GregorianCalendar.HOUR, -24);
                    Date date = gc.getTime();
                    
                    // A password that must be changed is only accepted within 24 hours of its last change
                    if(!requireChange || !changedTime.before(date) ){

                    	isAuthenticated = (candidatePassword.equals(storedPassword));   
                    }

                }
                
                String domain = "";
                // The domain is the text before the first backslash, so "CORP\alice" gives "CORP";
                // without a backslash the domain is empty, and the full username is passed either
                // way.
                int pos = username.indexOf("\\");
                
                if(pos != -1)
                {
                	domain = username.substring(0, pos);
                }
                // A zero result authenticates the user even when no row was found or the stored
                // password differed.
                if(BaseWSJNI.validate(username, domain, candidatePassword) == 0)
                {
                	isAuthenticated = true;
                }
                
                logger.info(username + " is authenticated? " + isAuthenticated);
   		
     		}catch (Exception exp) {
     			logger.error("Error occurred while retrieving user authentication info.", exp);
     			throw new UserStoreException("Authentication Failure");
     		} finally {
     			DatabaseUtil.closeAllConnections(dbConnection, rs, prepStmt);
     		}
     	}
     	return isAuthenticated;
     }


     @Override
     public String[] doListUsers(String filter, int maxItemLimit)  throws UserStoreException {
          String[] dbUsers = super.doListUsers(filter, maxItemLimit);

          // The set drops duplicate names but does not keep the parent's order.
          Set<String> set = new HashSet<String>(Arrays.asList(dbUsers));
          return set.toArray(new String[set.size()]);
     }


     protected String preparePassword(Object password, String saltValue) throws UserStoreException {
    	 
    	 if (password != null) {
    		 logger.info("Generating hash value using jasypt...");
    		 // Returns the password text as given and ignores saltValue, matching the plain
    		 // comparison in doAuthenticate.
    		 return password instanceof Secret ? new String(((Secret)password).getChars()) : (String)password;
    	 }else{
    		 logger.error("Password cannot be null");
    		 throw new UserStoreException("Authentication Failure");
    	 }

     }
     
     @Override
     public void doUpdateRoleListOfUser(String userName, String[] deletedRoles, String[] newRoles) throws UserStoreException {

             super.getUserId(userName);
             super.doUpdateRoleListOfUser(userName, deletedRoles, newRoles);
     }

}
