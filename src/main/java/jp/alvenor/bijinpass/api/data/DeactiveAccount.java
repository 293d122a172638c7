/*
 * Request body for closing an account, carrying one account string.
 */
package jp.alvenor.bijinpass.api.data;

/**
 * 退会APIのリクエスト
 */
public class DeactiveAccount {

    public String account;
}
