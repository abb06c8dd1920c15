package com.velsavio.GetJar;

/**
 * <p>Callback invoked after an in-app purchase.</p>
 */
public interface GetJar$GetJarListener
{
    public void onGetJarInAppPurchase( String itemId, int quantity, String type, int price, int status, int userRef );
}
