/*
 * Mutable holder pairing an Auth identity with a new password string; no null or empty checks are
 * made on either value.
 */
package it.sellatec.ellips.capi.rs.util;

public class ChangePasswordRequest
{
	private Auth identity;
	private String newPassword;
	public Auth getIdentity()
	{
		return identity;
	}
	public void setIdentity(Auth identity)
	{
		this.identity = identity;
	}
	public String getNewPassword()
	{
		return newPassword;
	}
	public void setNewPassword(String newPassword)
	{
		this.newPassword = newPassword;
	}
	

}
