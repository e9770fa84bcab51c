// Stand-in for Google's push client (Firebase Instance ID): the result of getInstanceId().
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also has getId(); this stub declares only getToken().
 */
public interface InstanceIdResult {
    String getToken();
}
