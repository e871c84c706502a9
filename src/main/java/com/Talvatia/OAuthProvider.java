/*
 * Plain holder for one OAuth provider's client credentials, URLs, scope and options, all stored as
 * public strings.
 */
package com.Talvatia;

public class OAuthProvider {

    public String clientId;
    public String clientSecret;
    public String baseUrl;
    public String appKey;
    public String appScope;
    public String consumerKey;
    public String consumerSecretKey;
    public String loginUrl;
    public String provider;
    public String options;
    
    public OAuthProvider(){
        
    }

}
