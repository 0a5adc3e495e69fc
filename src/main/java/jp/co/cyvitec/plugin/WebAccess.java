package jp.co.cyvitec.plugin;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.cyvitec.plugin.util.Base64;
import jp.co.cyvitec.plugin.util.LogMng;

/**
 * Web access utility class<br>
 * 
 * ウェブアクセス用ユーティリティ<br>
 */
public class WebAccess
{
	final static String defaultHostName = "*";
	
	static Map<String, SSLParam> mParamMap = new HashMap<>();
	
	static ArrayList<byte[]> mSSLPublicKeyList = new ArrayList<byte[]>();
	
	/**
	 * SSL recognition destination key registered data initialization, all key, setupFix automatically executed<br>
	 * 
	 * SSL認識先鍵登録データ初期化、setupFixを自動実行するので通常は呼び出さない<br>
	 */
	public static void initialize()
	{
		mParamMap.clear();
	}

	/**
	 * Permission domain / trusted host registration processing<br>
	 * 
	 * 許可ドメイン、信頼するホスト登録処理<br>
	 * 
	 * @param pHostName : Host name
	 * @param pTrustedKey : Trusted host key data encoded
	 * @param pIsSkipVerify : Skip verification flag, only where a trusted key is given
	 */
	public static void addVerifySSL(String pHostName, byte[] pTrustedKey, boolean pIsSkipVerify)
	{
		if (pTrustedKey == null || pTrustedKey.length == 0)
		{
			mParamMap.put(pHostName, new SSLParam(null, pIsSkipVerify));
		}
		else
		{
			mParamMap.put(pHostName, new SSLParam(new byte[][]{pTrustedKey}, pIsSkipVerify));
		}
	}

	/**
	 * Permission domain registration start<br>
	 * 
	 * 許可ドメイン登録開始<br>
	 */
	public static void addVerifySSLKey_start()
	{
		mSSLPublicKeyList.clear();
	}

	/**
	 * Permission domain registration Key registration<br>
	 * 
	 * 許可ドメイン登録 鍵登録<br>
	 * 
	 * @param pTrustedKey : Trusted host key data encoded
	 */
	public static void addVerifySSLKey_add(byte[] pTrustedKey)
	{
		mSSLPublicKeyList.add(pTrustedKey);
	}

	/**
	 * Permission domain registration end processing
	 * 
	 * 許可ドメイン登録終了処理<br>
	 * 
	 * @param pHostName : Host name
	 * @param pIsSkipVerify : Skip verification flag, only where a key was added
	 */
	public static void addVerifySSLKey_fix(String pHostName, boolean pIsSkipVerify)
	{
		int num = mSSLPublicKeyList.size();
		byte[][] keyList = new byte[num][];
		for (int i = 0; i < num; i++)
		{
			keyList[i] = mSSLPublicKeyList.get(i);
		}
		mParamMap.put(pHostName, new SSLParam(keyList, pIsSkipVerify));
	}

	/**
	 * All SSL certification execution fixation process<br>
	 * 
	 * The process must be performed after registering the key<br>
	 * 
	 * すべてのSSL認証実行確定処理<br>
	 * 鍵を登録した後に処理する必要があります<br>
	 * 
	 */
	public static void setupFix()
	{
		_setupFix(true);
	}
	
	/**
	 * It can not be used unless default key is registered<br>
	 * 
	 * デフォルト鍵の登録がない場合は利用できなくなります<br>
	 * 
	 */
	public static void setupFix_NoDefault()
	{
		_setupFix(false);
	}
	
	/**
	 * It can not be used unless default key is registered<br>
	 * 
	 * デフォルト鍵の登録がない場合は利用できなくなります<br>
	 * 
	 * @param pResetDefault : default flag<br>
	 */
	@SuppressLint("TrulyRandom")
	private static void _setupFix(boolean pResetDefault)
	{
		if (pResetDefault)
		{
			//Set default configuration when none is registered
			//デフォルト未登録時に初期設定
			if (!mParamMap.containsKey(defaultHostName))
			{
				mParamMap.put(defaultHostName, new SSLParam(null, false));
			}
		}
		else
		{
			//Finish when nothing is registered
			//登録が無い場合終了
			if (mParamMap.size() == 0)
			{
				return;
			}
		}

		TrustManager[] tm = {new SSLTrustManager(mParamMap)};
		SSLContext sslcontext;
		try
		{
			sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, tm, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
		}
		catch (Exception e)
		{
			LogMng.logDebug(e.getMessage());
		}
		
		mParamMap.clear();
	}	
	
	/**
	 * SSL handling class<br>
	 * 
	 * SSL処理クラス<br>
	 */
	static class SSLTrustManager implements X509TrustManager
	{
		Map<String, SSLParam> mParamMap = null;
		Map<String, X509Certificate[]> mTrustedMap = null;

		SSLTrustManager(Map<String, SSLParam> pParamMap)
		{
			mParamMap = new HashMap<String, SSLParam>(pParamMap);
			mTrustedMap = new HashMap<String, X509Certificate[]>();
		}
		
		/**
		 * Dummy method，X509TrustManager implement<br>
		 * 
		 * ダミーメソッド，X509TrustManager実装<br>
		 */
		public java.security.cert.X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[]{};
		}

		/**
		 * Dummy method，X509TrustManager implement<br>
		 * 
		 * ダミーメソッド，X509TrustManager実装<br>
		 */
		public void checkClientTrusted(X509Certificate[] pCerts, String pAuthType) throws CertificateException
		{
		}

		/**
		 * Server side inspection method，X509TrustManager implement<br>
		 * 
		 * サーバーサイド検査メソッド，X509TrustManager実装<br>
		 */
		public void checkServerTrusted(X509Certificate[] pCerts, String pAuthType) throws CertificateException
		{
			if (pCerts == null)
			{
				LogMng.logDebug("X509Certificate array is null");
				throw new CertificateException("checkServerTrusted: X509Certificate array is null");
			}
			if (!(pCerts.length > 0))
			{
				LogMng.logDebug("X509Certificate is empty");
				throw new CertificateException("checkServerTrusted: X509Certificate is empty");
			}

			try
			{
				PublicKey key = pCerts[0].getPublicKey();
				if (key == null)
				{
					LogMng.logDebug("Can not get PublicKey: " + pAuthType);
					throw new CertificateException("Can not get PublicKey: " + pAuthType);
				}

				//CNのみ取り出す
				String subjectName = pCerts[0].getSubjectX500Principal().getName("CANONICAL");
				String[] cnParts = subjectName.split("cn=");
				if (1 >= cnParts.length)
		        {
					throw new CertificateException("checkServerTrusted: Not found CN " + subjectName);
				}
				String cn = cnParts[1].split(",")[0];
				
		        if (mTrustedMap.containsKey(cn))
				{
					X509Certificate[] cs = mTrustedMap.get(cn);
					if (Arrays.deepEquals(pCerts, cs))
					{
						//証明書のキャッシュ検証
						LogMng.logDebug("Verify Cache OK " + cn);
						return;
					}
				}
		        
				SSLParam sslparam = null;
				if (mParamMap.containsKey(cn))
				{
					sslparam = mParamMap.get(cn);
				}
				else if (mParamMap.containsKey(defaultHostName))
				{
					sslparam = mParamMap.get(defaultHostName);
				}
				else
				{
					throw new CertificateException("checkServerTrusted: Not found CN " + cn);
				}
				
				//通常のTLS検証、省略できるのは公開鍵の登録がある場合のみ
				if (!sslparam.mSkipTLS || sslparam.mPublicKeyList == null || sslparam.mPublicKeyList.length == 0)
				{
					try
					{
						//証明書の妥当性検証
						TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
						factory.init((KeyStore)null);
						for (TrustManager manager : factory.getTrustManagers())
						{
							X509TrustManager xmanager = (X509TrustManager)manager;
							xmanager.checkServerTrusted(pCerts, pAuthType);
						}
					}
					catch (Exception e1)
					{
						//証明書の妥当性検証異常
						LogMng.logDebug(e1.getMessage());
						throw new CertificateException(e1);
					}
				}
		        
				//公開鍵の設定がある場合は公開鍵の妥当性検証を行う
				//公開鍵設定が空の場合は検証スキップ
				if (sslparam.mPublicKeyList == null || sslparam.mPublicKeyList.length == 0)
				{
					//キー認証スキップ
					LogMng.logDebug("Skip verify PublicKey " + cn);
				}
				else
				{
					boolean verify = false;
					for (int i = 0; i < sslparam.mPublicKeyList.length; i++)
					{
						if (Arrays.equals(key.getEncoded(), sslparam.mPublicKeyList[i]))
						{
							//キー検証OK
							verify = true;
							LogMng.logDebug("Verify Index: " + i);
							break;
						}
					}
					if (!verify)
					{
						//キー検証NG
						LogMng.logDebug("Expected public key (Server): " + Base64.encode(key.getEncoded()));
						for (int i = 0; i < sslparam.mPublicKeyList.length; i++)
						{
							LogMng.logDebug("Expected public key (" + i + "): " + Base64.encode(sslparam.mPublicKeyList[i]));
						}
						
						//キー登録と一致しない場合は拒否
						throw new CertificateException("checkServerTrusted: Expected public key");
					}
				}
				
				//証明書の有効確認OK
				mTrustedMap.put(cn, pCerts);
				LogMng.logDebug("Verify OK " + cn);
			}
			catch (CertificateException e)
			{
				//キー認証NG
				throw e;
			}
			catch (Exception e)
			{
				//その他例外
				LogMng.logDebug(e.getMessage());
				throw new CertificateException(e);
			}
		}
	}

	/**
	 * SSL TrustGroup Class<br>
	 * 
	 * SSL信頼関係グループクラス<br>
	 */
	static class SSLParam
	{
		public byte[][] mPublicKeyList = null;
		public boolean mSkipTLS = false;
		
		SSLParam(byte[][] pPublicKeyList, boolean pSkipTLS)
		{
			mPublicKeyList = pPublicKeyList;
			mSkipTLS = pSkipTLS;
		}
	}

	/**
	 * Obtaining a public key from a PEM formatted file<br>
	 * 
	 * PEM形式のファイルから公開鍵を取得する<br>
	 * 
	 * @param pPEMKey : PEM formatted file<br>
	 * @return : public key object<br>
	 */	
	protected static PublicKey getPublicKeyFromPEM(String pPEMKey)
	{
		PublicKey key = null;
		InputStream source = new ByteArrayInputStream(pPEMKey.getBytes());
		CertificateFactory cf = null;
		Certificate c = null;
		try
		{
			cf = CertificateFactory.getInstance("X.509");
			c = cf.generateCertificate(source);
			key = c.getPublicKey();
		}
		catch (CertificateException e)
		{
			LogMng.logDebug(e.getMessage());
		}
		return key;
	}
}
