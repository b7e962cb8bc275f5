# Turns an AAR's R.txt, whose ids are all 0, into its R.java with real ids: 0x7f, then the type's
# place in the file, then the entry's place in its type. Styleable indexes and arrays stay as given.
BEGIN { print "package " pkg ";\n\npublic final class R {" }
$2 != type {
    if (type) print "    }"
    type = $2; types++; entry = 0
    print "    public static final class " type " {"
}
$1 == "int[]" { array = $3; sub(/^[^{]*/, ""); print "        public static final int[] " array " = " $0 ";"; next }
{ print "        public static final int " $3 " = " ($2 == "styleable" ? $4 : sprintf("0x7f%02x%04x", types, entry++)) ";" }
END { print "    }\n}" }
