// Stand-in for a Firebase internal (not served here); no job reaches it.
package com.google.firebase

class c_2(val code: Int)
