/*
 * Copies the launching Intent's extras into the matching fields of ShuPingDetailActivity when
 * ARouter injects the activity. The two String fields take the extra directly, so a missing key
 * gives null. Each int extra uses the field's current value as its default, so a missing key
 * leaves that field unchanged.
 */
package com.dalvorio.discuss.shuhuang.shuping;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ShuPingDetailActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    ShuPingDetailActivity substitute = (ShuPingDetailActivity)target;
    substitute.dataId = substitute.getIntent().getStringExtra("dataId");
    substitute.blUid = substitute.getIntent().getStringExtra("blUid");
    substitute.dataType = substitute.getIntent().getIntExtra("dataType", substitute.dataType);
    substitute.dataCate = substitute.getIntent().getIntExtra("dataCate", substitute.dataCate);
    substitute.from = substitute.getIntent().getIntExtra("from", substitute.from);
  }
}
