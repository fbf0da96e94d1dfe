/*
 * Package-private result states; FetchDataDeal maps each event's isSuccess to OK or FAIL.
 */
package com.dorvovan.libpboc.fetchdata;

enum FetchStatus {OK, FAIL, END}
