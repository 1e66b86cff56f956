/*
 * Abstract contract for gateway calls: every operation takes the base URL and one request object
 * and returns a reply object, a String or a String array, declaring IOException for transport
 * failures. Callers can depend on this type alone while an implementation is swapped in; only
 * getInfoMiddlewareUrl takes no URL and no request.
 */
package zalmeno.internal.asb.gw;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.IOException;

/**
 * Operations of the signing gateway, each posted to baseurl plus the operation name; GwClient
 * picks the implementation.
 */
public abstract class GwClientI {

	/**
	 * Signs from a SignRequest; signop2 yields the same SignResponse from a SessionSignRequest, so
	 * callers can read both results through one path.
	 */
	public abstract SignResponse signop(String baseurl, SignRequest request) throws IOException;

	public abstract SignResponse signop2(String baseurl, SessionSignRequest request) throws IOException;

	public abstract CertListResponse certlistop(String baseurl, CertsListRequest request) throws IOException;

	/**
	 * Differs from certlistop only in its request type, CertsListRequestAuth; both answer with a
	 * CertListResponse.
	 */
	public abstract CertListResponse certlistopauth(String baseurl, CertsListRequestAuth request) throws IOException;

	/**
	 * Like test_otp and changePassword, answers with a bare GWReturn rather than an
	 * operation-specific reply.
	 */
	public abstract GWReturn close_session(String baseurl, CloseSessionRequest request) throws IOException;

	/**
	 * Takes the same TempPwdRequestEx type that temppwd_ext sends, so one identity object fits
	 * both calls.
	 */
	public abstract CreateSessionReturn create_session(String baseurl, TempPwdRequestEx identity) throws IOException;

	public abstract TempPwdResponse temppwd(String baseurl, TempPwdRequest request) throws IOException;

	public abstract TempPwdResponseEx temppwd_ext(String baseurl, TempPwdRequestEx request) throws IOException;

	/**
	 * Like verify_otp, returns raw text instead of a reply object, so callers must interpret the
	 * string themselves.
	 */
	public abstract String send_credential(String baseurl, SendCredential request) throws IOException;

	public abstract String verify_otp(String baseurl, StrongCredential request) throws IOException;

	public abstract RetriveCredentialReturn retrieve_credential(String baseurl, RetriveCredential retrive_request)
			throws IOException;

	/**
	 * The only operation answering with a String array.
	 */
	public abstract String[] auth_methods(String baseurl, Auth identity) throws IOException;

	/**
	 * Non-empty only for the infomiddleware gateway; the tokens map more return codes to errors
	 * when it is set.
	 */
	public abstract String getInfoMiddlewareUrl();

	public abstract CredentialListReturn credentials_query(String baseurl, CredentialListQuery credential_query)
			throws IOException;

	public abstract GWReturn test_otp(String baseurl, TestCredential test_credential) throws IOException;

	/**
	 * Its request and reply types come from a different package than those of every other
	 * operation here.
	 */
	public abstract DecryptRet decrypt(String baseurl, DecryptReq request) throws IOException;

	public abstract GWReturn changePassword(String baseurl, ChangePassword request) throws IOException;

	public abstract UserAuthenticationInfoResponse userAuthenticationInfo(String baseurl,
			UserAuthenticationInfoRequest request) throws IOException;
}
