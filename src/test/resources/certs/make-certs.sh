#!/bin/sh
# Makes the tests' extra certificates with OpenSSL 3 (run in src/test/resources/certs/): a second CA
# (RSA 512, SHA-1, valid 2026-2046) and, signed by it, an MD5 certificate whose extended key usage
# holds no SGC purpose, a Microsoft SGC (1.3.6.1.4.1.311.10.3.3) certificate and one that expired in
# 2011; a leaf issued by the example's RSA end-entity certificate, which is no CA (byleaf.pem);
# a self-signed DSA certificate (dsaWithSHA1, q of 160 bits); two self-signed sect163k1
# certificates (ecdsa-with-SHA1), the first with r and s of 21 bytes, the second with both shorter.
set -e
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=%s/index\nserial=%s/serial\nnew_certs_dir=%s\npolicy=p\nunique_subject=no\n[p]\n' $T $T $T > $T/ca.cnf
touch $T/index; echo 01 > $T/serial
CA="openssl ca -batch -config $T/ca.cnf -md sha1 -startdate 20260101000000Z -enddate 20460101000000Z -notext -preserveDN"
echo "basicConstraints=critical,CA:true" > $T/ca.ext
echo "extendedKeyUsage=serverAuth,1.3.6.1.4.1.311.10.3.2" > $T/md5.ext
echo "extendedKeyUsage=serverAuth,msSGC" > $T/mssgc.ext
req() { openssl req -new -newkey $1 -nodes -keyout $T/$2.key -subj "/O=Test/CN=$2" -out $T/$2.csr; }
req rsa:512 Test-CA-2
$CA -selfsign -keyfile $T/Test-CA-2.key -in $T/Test-CA-2.csr -extfile $T/ca.ext -out ca2.pem
req rsa:512 leaf
$CA -cert ca2.pem -keyfile $T/Test-CA-2.key -in $T/leaf.csr -md md5 -extfile $T/md5.ext -out md5.pem
$CA -cert ca2.pem -keyfile $T/Test-CA-2.key -in $T/leaf.csr -extfile $T/mssgc.ext -out mssgc.pem
$CA -cert ca2.pem -keyfile $T/Test-CA-2.key -in $T/leaf.csr -startdate 20010101000000Z -enddate 20110101000000Z -out expired.pem
openssl x509 -in ../../../../example/rsa.pem -out $T/rsa.crt
openssl pkcs8 -in ../../../../example/rsa.pem -passin pass:password -provider legacy -provider default -out $T/rsa.key
$CA -cert $T/rsa.crt -keyfile $T/rsa.key -in $T/leaf.csr -out byleaf.pem
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out $T/dsa.par
req dsa:$T/dsa.par dsa
$CA -selfsign -keyfile $T/dsa.key -in $T/dsa.csr -out dsa.pem
openssl ecparam -name sect163k1 -out $T/ec.par
req ec:$T/ec.par ec
# signs again until both shapes are found (the hex of each INTEGER of the signature: 42 digits is 21 bytes)
while [ ! -f $T/long ] || [ ! -f $T/short ]; do
  $CA -selfsign -keyfile $T/ec.key -in $T/ec.csr -out $T/ec.crt 2>/dev/null
  S=$(openssl asn1parse -in $T/ec.crt -strparse $(openssl asn1parse -in $T/ec.crt | tail -1 | cut -d: -f1) |
    sed -n 's/.*INTEGER *://p' | awk '{printf (length($0) > 40)}')
  case $S in 11) cp $T/ec.crt $T/long;; 00) cp $T/ec.crt $T/short;; esac
done
cat $T/long $T/short > ec.pem
