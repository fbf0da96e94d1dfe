/*
 * Rx timer action: when the timer fires, it passes the stored address to
 * PackageSender.getInstance().authenticate. call casts the emitted tick to Long first.
 */
package oaf.datahub;

import oaf.datahub.protocol.PackageSender;

class DelayedConnect
  implements rx.functions.Action1
{
  final DataHub dataHub;
  final String address;

  DelayedConnect(DataHub dataHub, String address)
  {
    this.dataHub = dataHub;
    this.address = address;
  }

  public void connect(Long tick)
  {
    PackageSender.getInstance().authenticate(this.address);
  }

  @Override
  public void call(Object value)
  {
    connect((Long)value);
  }
}
