/*
 * AdbAuth's native side: makes the app's RSA 2048 key pair (private key as PEM, public key in
 * ADB's format) and signs an AUTH token with the private key, using OpenSSL's libcrypto.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

#define KEY_BITS 2048
#define KEY_WORDS (KEY_BITS / 32)

static void put_le32(unsigned char *p, unsigned int v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* The little-endian struct ADB reads: word count, n0inv = -1/n mod 2^32, n, rr = 2^4096 mod n, e. */
static int write_public_key(EVP_PKEY *pkey, const char *path) {
	unsigned char key[4 * (3 + 2 * KEY_WORDS)], n_le[KEY_BITS / 8], rr_le[KEY_BITS / 8];
	BIGNUM *n = NULL, *e = NULL, *r32 = BN_new(), *n0inv = BN_new(), *rr = BN_new();
	BN_CTX *ctx = BN_CTX_new();
	int ok = EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_N, &n)
			&& EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_E, &e)
			&& BN_set_bit(r32, 32) && BN_mod_inverse(n0inv, n, r32, ctx)
			&& BN_sub(n0inv, r32, n0inv) && BN_set_bit(rr, 2 * KEY_BITS)
			&& BN_mod(rr, rr, n, ctx) && BN_bn2lebinpad(n, n_le, sizeof n_le) > 0
			&& BN_bn2lebinpad(rr, rr_le, sizeof rr_le) > 0;
	if (ok) {
		put_le32(key, KEY_WORDS);
		put_le32(key + 4, (unsigned int) BN_get_word(n0inv));
		memcpy(key + 8, n_le, sizeof n_le);
		memcpy(key + 8 + sizeof n_le, rr_le, sizeof rr_le);
		put_le32(key + 8 + 2 * sizeof n_le, (unsigned int) BN_get_word(e));
		unsigned char b64[4 * ((sizeof key + 2) / 3) + 1];
		EVP_EncodeBlock(b64, key, sizeof key);
		char host[256] = "unknown";
		gethostname(host, sizeof host - 1);
		const char *user = getenv("USER");
		FILE *f = fopen(path, "w");
		ok = f != NULL && fprintf(f, "%s %s@%s", b64, user ? user : "unknown", host) > 0;
		if (f != NULL && fclose(f) != 0)
			ok = 0;
	}
	BN_free(n); BN_free(e); BN_free(r32); BN_free(n0inv); BN_free(rr); BN_CTX_free(ctx);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_welralio_frepsetup_AdbAuth_createKeyPair(JNIEnv *env,
		jobject self, jstring file) {
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	char pub[4096];
	snprintf(pub, sizeof pub, "%s.pub", path);
	EVP_PKEY *pkey = EVP_RSA_gen(KEY_BITS);
	int ok = pkey != NULL;
	if (ok) {
		FILE *f = fopen(path, "w");
		ok = f != NULL && PEM_write_PrivateKey(f, pkey, NULL, NULL, 0, NULL, NULL);
		if (f != NULL && fclose(f) != 0)
			ok = 0;
		ok = ok && write_public_key(pkey, pub);
	}
	EVP_PKEY_free(pkey);
	(*env)->ReleaseStringUTFChars(env, file, path);
	return ok ? 0 : 1;
}

/* PKCS#1 v1.5 signature of data taken as a SHA-1 digest, as an ADB device checks its token. */
JNIEXPORT jbyteArray JNICALL Java_com_welralio_frepsetup_AdbAuth_signByPrivate(JNIEnv *env,
		jobject self, jstring file, jbyteArray data) {
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f == NULL)
		return NULL;
	EVP_PKEY *pkey = PEM_read_PrivateKey(f, NULL, NULL, NULL);
	fclose(f);
	if (pkey == NULL)
		return NULL;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *digest = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned char sig[KEY_BITS / 8];
	size_t siglen = sizeof sig;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pkey, NULL);
	int ok = ctx != NULL && EVP_PKEY_sign_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha1()) > 0
			&& EVP_PKEY_sign(ctx, sig, &siglen, (unsigned char *) digest, len) > 0;
	(*env)->ReleaseByteArrayElements(env, data, digest, JNI_ABORT);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(pkey);
	if (!ok)
		return NULL;
	jbyteArray result = (*env)->NewByteArray(env, siglen);
	(*env)->SetByteArrayRegion(env, result, 0, siglen, (jbyte *) sig);
	return result;
}
