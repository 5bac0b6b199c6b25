#!/bin/sh
# Makes the example's and the tests' credentials with OpenSSL 3 (run in example/): a CA, and RSA 1024,
# DSA 1024, sect163k1 ECDSA and step-up (extendedKeyUsage 2.16.840.1.113730.4.1) RSA 1024 identities
# it signs; SHA-1, valid 2026-2046. Each identity file: leaf certificate, CA certificate, PKCS#8 key
# encrypted with pbeWithMD5AndDES-CBC under the password "password".
set -e
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=%s/index\nserial=%s/serial\nnew_certs_dir=%s\npolicy=p\n[p]\n' $T $T $T > $T/ca.cnf
touch $T/index; echo 01 > $T/serial
CA="openssl ca -batch -config $T/ca.cnf -md sha1 -startdate 20260101000000Z -enddate 20460101000000Z -notext -preserveDN"
echo "basicConstraints=critical,CA:true" > $T/ca.ext
echo "extendedKeyUsage=serverAuth,clientAuth,nsSGC" > $T/sgc.ext
openssl req -new -newkey rsa:1024 -nodes -keyout $T/ca.key -subj "/C=US/O=Example/CN=Example CA" -out $T/ca.csr
$CA -selfsign -keyfile $T/ca.key -in $T/ca.csr -extfile $T/ca.ext -out ca.pem
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out $T/dsa.par
openssl ecparam -name sect163k1 -out $T/ec.par
identity() { # name, -newkey argument, more ca options
  openssl req -new -newkey $2 -nodes -keyout $T/$1.key -subj "/C=US/O=Example/OU=$1/CN=localhost" -out $T/$1.csr
  $CA -cert ca.pem -keyfile $T/ca.key -in $T/$1.csr $3 -out $T/$1.crt
  openssl pkcs8 -topk8 -v1 PBE-MD5-DES -provider legacy -provider default -in $T/$1.key \
    -passout pass:password -out $T/$1.key8
  cat $T/$1.crt ca.pem $T/$1.key8 > $1.pem
}
identity rsa rsa:1024
identity dsa dsa:$T/dsa.par
identity ec ec:$T/ec.par
identity sgc rsa:1024 "-extfile $T/sgc.ext"
