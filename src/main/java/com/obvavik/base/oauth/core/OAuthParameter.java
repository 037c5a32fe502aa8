/*
 * Names the OAuth request and response parameters; each constant's name() is used as the parameter
 * name on the wire.
 */
package com.obvavik.base.oauth.core;

public enum OAuthParameter {
  access_token,
  client_id,
  client_secret,
  code,
  error,
  error_description,
  error_uri,
  expires_in,
  grant_type,
  id_token,
  password,
  redirect_uri,
  refresh_token,
  response_type,
  scope,
  state,
  token_type,
  username;
}
